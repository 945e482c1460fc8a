/*
 * Serves HTTP-01 challenge answers: the request path after its leading slash is taken as a token,
 * ChallengeHandler.challengeCallback turns it into the response text, and that text is written as
 * plain text.
 */
package com.mitevik.lib.acme;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChallengeServlet extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getPathInfo();
        if (path != null && path.length() > 1) {
            String token = path.substring(1);
            String challengeContent = ChallengeHandler.challengeCallback(token);
            if (challengeContent != null) {
                try {
                    response.setContentType("text/plain");
                    PrintWriter writer = response.getWriter();
                    writer.print(challengeContent);
                    writer.flush();
                    return;
                }
                catch (IOException e) {
                    // continue below, send error
                }
            }
        }
        // Reached when the path is missing or only "/", the token is not registered, or getting
        // the writer fails.
        response.sendError(404);
    }

}
