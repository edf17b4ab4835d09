/*
 * Defines the read side of a response, plus body handlers that turn the fully buffered body bytes
 * into a value once the headers are known. HttpClient applies a handler only to the final response
 * after redirects.
 */
package com.fenmenia.http;

import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public interface HttpResponse<T> {

    HttpHeaders headers();

    int statusCode();

    T body();

    URI uri();

    HttpRequest request();

    HttpClient.Version version();

    interface BodyHandler<T> {
        T handle(HttpHeaders headers, byte[] body);
    }

    final class BodyHandlers {

        private BodyHandlers() {
        }


        /**
         * Finds the charset parameter case-insensitively and strips quotes, so text/html;
         * charset="ISO-8859-1" gives ISO-8859-1. A missing parameter or an unknown or illegal name
         * falls back to UTF-8.
         */
        private static Charset parseCharset(String contentType) {
            for (String s : contentType.split(";")) {
                s = s.trim();
                if (s.regionMatches(true, 0, "charset=", 0, 8)) {
                    try {
                        return Charset.forName(s.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException ignored) {
                        break;
                    }
                }
            }
            return StandardCharsets.UTF_8;
        }

        /**
         * The body value is always null.
         */
        public static BodyHandler<Void> discarding() {
            return (headers, body) -> null;
        }

        public static BodyHandler<byte[]> ofByteArray() {
            return (headers, body) -> body;
        }

        public static BodyHandler<String> ofString() {
            // A missing Content-Type decodes the body as UTF-8.
            return (headers, body) -> new String(body, parseCharset(headers.firstValue("Content-Type").orElse("")));
        }

        public static BodyHandler<String> ofString(Charset charset) {
            return (headers, body) -> new String(body, charset);
        }
    }
}
