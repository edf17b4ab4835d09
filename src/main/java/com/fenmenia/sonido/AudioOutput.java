package com.fenmenia.sonido;

/**
 * La salida de audio del equipo: se abre, se le escriben muestras y se cierra.
 */
public interface AudioOutput extends AutoCloseable {

    /** Abre la salida con este formato y un buffer de al menos {@code bufferBytes} bytes. */
    void openWithBuffer(PcmFormat format, int bufferBytes) throws AudioOutputException;

    /** Bytes que caben ahora en la cola; {@code 0} si no puede recibir. */
    int available();

    /** {@code true} si está abierta, arrancada y sonando. */
    boolean isPlaying();

    /** Espera a que suene lo que queda en la cola. */
    void drain();

    /** Cierra la salida y suelta el equipo. */
    @Override
    void close();

    /** Abre la salida con este formato y la cola que dé la plataforma. */
    void openWithFormat(PcmFormat format) throws AudioOutputException;

    /** Capacidad del buffer, en bytes. */
    int capacity();

    /** {@code true} si está abierta y arrancada. */
    boolean isRunning();

    /** Vacía el audio que todavía está en la cola. */
    void flush();

    /** El formato de la salida. */
    PcmFormat getFormat();

    /** {@code true} mientras está abierta. */
    boolean isOpen();

    /** Abre la salida con el formato por omisión. */
    void open() throws AudioOutputException;

    /** Arranca la salida. */
    void start();

    /** Para la salida; la cola queda como está. */
    void stop();

    /**
     * Escribe muestras en la cola, en cuadros enteros.
     *
     * @param data   las muestras
     * @param offset dónde empiezan
     * @param length cuántos bytes entrega
     * @return bytes escritos
     */
    int write(byte[] data, int offset, int length);
}
