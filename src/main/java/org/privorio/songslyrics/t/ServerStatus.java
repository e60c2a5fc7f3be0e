/*
 * Outcome of a request: HttpClient gives 403, 404, 500 and 502 their own values.
 */
package org.privorio.songslyrics.t;

public enum ServerStatus {
    OK(0), SERVER_DOWN(1), SERVER_ERROR(2), SERVER_TIMEOUT(3), SERVER_ERROR_500(4), SERVER_ERROR_502(5), SERVER_ERROR_403(6), SERVER_ERROR_404(7), UNKNOWN_SERVER_ERROR(8), UNKNOWN_ERROR(9);

    ServerStatus(int code) {
    }
}
