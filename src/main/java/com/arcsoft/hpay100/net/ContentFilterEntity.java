/*
 * Wraps an HttpEntity so its content is read through a stream supplied by a subclass's wrapStream.
 * For streaming entities, the wrapped stream is built once and cached, because the underlying
 * stream can be consumed only once. writeTo drains that filtered stream into the output in
 * 2048-byte chunks and closes it afterwards.
 */
package com.arcsoft.hpay100.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * 包装实体，通过子类提供的流包装对内容流进行处理
 */
abstract class ContentFilterEntity extends HttpEntityWrapper {
    private static final int bufferSize = 2048;
    private InputStream cachedContent;

    public ContentFilterEntity(HttpEntity wrapped) {
        super(wrapped);
    }

    /**
     * Subclasses return a stream that reads from input and transforms its bytes.
     */
    abstract InputStream wrapStream(InputStream input);

    @Override
    public InputStream getContent() throws IOException {
        // Repeated calls on a streaming entity return the same cached stream. Non-streaming
        // content is re-read and wrapped fresh on each call.
        if (wrappedEntity.isStreaming()) {
            if (cachedContent == null) {
                cachedContent = wrapStream(wrappedEntity.getContent());
            }
            return cachedContent;
        } else {
            return wrapStream(wrappedEntity.getContent());
        }
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        if (outstream == null) {
            throw new IllegalArgumentException("Output stream may not be null");
        }
        InputStream instream = getContent();
        try {
            int lastLen = 0;
            byte[] buffer = new byte[bufferSize];
            while (true) {
                // read returns -1 at end of stream. Only the lastLen bytes actually filled are
                // written.
                lastLen = instream.read(buffer);
                if (lastLen == -1)
                    break;
                outstream.write(buffer, 0, lastLen);
            }
        } finally {
            if (instream != null) {
                try {
                    // Closing happens even if copying fails. Exceptions from close are printed
                    // rather than thrown.
                    instream.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
}
