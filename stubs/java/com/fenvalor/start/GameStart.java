// The start: runs the game API stand-in, then the host's part under Robolectric (GameStartSession),
// which opens a game and takes the page's messages and the user's and device's answers from standard
// input. Run through stubs/start.sh.
package com.fenvalor.start;

import com.fenvalor.stubs.GameApiServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.nio.file.Paths;

public final class GameStart {

    private GameStart() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: stubs/start.sh <game id | code:GAME_CODE> [sourceUrl]");
            System.exit(2);
        }
        HttpServer server = GameApiServer.start(0, Paths.get("stubs/games.json"));
        System.setProperty("fenvalor.start.api", GameApiServer.baseUrl(server));
        System.setProperty("fenvalor.start.game", args[0]);
        System.setProperty("fenvalor.start.source", args.length > 1 ? args[1] : "");
        Result result = JUnitCore.runClasses(GameStartSession.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        server.stop(0);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
