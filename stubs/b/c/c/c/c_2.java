/* Stand-in for the RTSP connection callback of the display-streaming library (not served here),
   under the shrunk name LivestreamService uses. */
package b.c.c.c;

public interface c_2 {
    /** Disconnected. */
    void a();

    /** Authentication succeeded. */
    void b();

    /** New bitrate, in bits per second. */
    void c(long bitrate);

    /** The connection failed, with the reason. */
    void d(String reason);

    /** Authentication failed. */
    void e();

    /** Connected to the server. */
    void f();
}
