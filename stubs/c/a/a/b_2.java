/* Stand-in for the RTMP connection callback of the display-streaming library (not served here),
   under the shrunk name LivestreamService uses. */
package c.a.a;

public interface b_2 {
    /** Authentication succeeded. */
    void a();

    /** Authentication failed. */
    void b();

    /** Connected to the server. */
    void c();

    /** The connection failed, with the reason. */
    void d(String reason);

    /** Disconnected. */
    void e();

    /** New bitrate, in bits per second. */
    void f(long bitrate);
}
