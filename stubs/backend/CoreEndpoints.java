/*
 * Part of the backend stand-in (see BackendServer): the endpoints of the app's core.
 */
package backend;

public class CoreEndpoints {
    static void register(BackendServer s) {
    }
}
