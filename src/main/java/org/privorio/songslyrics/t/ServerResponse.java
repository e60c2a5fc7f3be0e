/*
 * Pairs a reply body with its ServerStatus; HttpClient gives an empty body on every failure.
 */
package org.privorio.songslyrics.t;

public class ServerResponse {

    private ServerStatus status;
    private String body = "";

    public ServerResponse(String body, ServerStatus status) {
        this.body = body;
        this.status = status;
    }

    public String getBody() {
        return body;
    }

    public ServerStatus getStatus() {
        return status;
    }
}
