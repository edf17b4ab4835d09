package com.fenmenia.motor;

// The room list of the web comes with join links; the room code is what the game and the
// overlay know a room by.
final class RoomListLoader {

    private RoomListLoader() {
    }

    // The code in a join link, its "c" parameter: ".../play?c=AbC12&p=1" gives "AbC12". null when
    // the link has none.
    static String extractRoomId(String link) {
        if (link == null) return null;
        int query = link.indexOf('?');
        if (query < 0) return null;
        for (String part : link.substring(query + 1).split("&")) {
            if (part.startsWith("c=")) return part.substring(2);
        }
        return null;
    }
}
