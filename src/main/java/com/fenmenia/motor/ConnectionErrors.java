/*
 * Turns connection failures into short Spanish texts for the status line and the log, and answers
 * two questions about a failure: whether the address names this machine and whether the connection
 * was refused. Both chain checks walk at most eight causes and stop at a throwable that is its own
 * cause.
 */
package com.fenmenia.motor;

import com.fenmenia.http.HttpException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.channels.UnresolvedAddressException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

/**
 * Convierte errores de conexión en textos para mostrar.
 */
final class ConnectionErrors {
    private ConnectionErrors() {
    }

    /** Texto legible para el estado y el log */
    static String describeError(Throwable throwable) {
        if (throwable == null) {
            return "falló la conexión";
        }
        // Messages thrown with IllegalStateException in ResourceDownloader are already readable, so
        // they are returned as they are.
        if (throwable instanceof IllegalStateException && throwable.getMessage() != null
                && !throwable.getMessage().isEmpty()) {
            return throwable.getMessage();
        }
        boolean unresolved = false;
        boolean timeout = false;
        boolean ssl = false;
        boolean refused = false;
        Throwable cause = throwable;
        // la última causa revisada de la cadena
        Throwable last = throwable;
        // Flags are gathered over the whole walked chain and only then ranked: unresolved, then
        // timeout, SSL, refused, whatever their depth. A ConnectException wrapping an
        // UnknownHostException thus yields the address text.
        for (int depth = 0; depth < 8 && cause != null; depth++) {
            if (cause instanceof UnresolvedAddressException
                    || cause instanceof UnknownHostException) {
                unresolved = true;
            } else if (cause instanceof HttpException
                    || cause instanceof SocketTimeoutException
                    || cause instanceof TimeoutException) {
                // Any HttpException in the chain gets the timeout text, not a text of its own.
                timeout = true;
            } else if (cause instanceof SSLException) {
                ssl = true;
            } else if (cause instanceof ConnectException) {
                refused = true;
            }
            last = cause;
            // The self-cause check ends a one-link loop; the eight-step cap bounds longer cycles.
            cause = cause.getCause() == cause ? null : cause.getCause();
        }
        if (unresolved) {
            return "no se encontró su dirección: puede que no haya internet";
        }
        if (timeout) {
            return "tardó demasiado en contestar";
        }
        if (ssl) {
            return "falló la conexión segura";
        }
        if (refused) {
            return "no contesta: la conexión fue rechazada";
        }

        // A message starting with java. or javax. is usually a wrapped exception's toString, so
        // the simple class name of the deepest walked cause is shown instead, e.g. "falló la
        // conexión (EOFException)".
        String message = throwable.getMessage() != null && !throwable.getMessage().isEmpty()
                ? throwable.getMessage() : last.getMessage();
        if (message == null || message.isEmpty()
                || message.startsWith("java.") || message.startsWith("javax.")) {
            return "falló la conexión (" + last.getClass().getSimpleName() + ")";
        }
        return message;
    }

    /** ¿La dirección apunta a esta misma máquina? */
    static boolean isLocalhost(String url) {
        try {
            // A malformed URL makes URI.create throw, caught below; a URL with no host gives null.
            String host = URI.create(url).getHost();
            return host != null && (host.equalsIgnoreCase("localhost") || host.equals("127.0.0.1")
                    || host.equals("::1") || host.equals("[::1]"));
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Conexión rechazada en la cadena de causas, salvo que antes no se haya encontrado la dirección */
    static boolean isConnectionRefused(Throwable throwable) {
        boolean refused = false;
        // Any unresolved address within the first eight causes gives false, even when a
        // ConnectException came earlier in the chain.
        for (int depth = 0; depth < 8 && throwable != null; depth++) {
            if (throwable instanceof UnresolvedAddressException
                    || throwable instanceof UnknownHostException) {
                return false;
            }
            if (throwable instanceof ConnectException) {
                refused = true;
            }
            throwable = throwable.getCause() == throwable ? null : throwable.getCause();
        }
        return refused;
    }
}
