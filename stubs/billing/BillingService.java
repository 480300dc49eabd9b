/* Stand-in for an in-app billing service (none is to be had here): every purchase is answered unpaid. */
package billing;

public class BillingService {

    /** Asks to buy the item billingId; true once it is paid. */
    public static boolean purchase(String billingId) {
        return false;
    }
}
