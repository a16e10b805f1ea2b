/*
 * Makes an HttpCookie serializable by writing its fields one by one and rebuilding a new cookie
 * from them on read, as HttpCookie itself is not Serializable. readObject must read the same
 * fields in the same order and types that writeObject writes; changing one without the other
 * breaks existing streams.
 */
package com.ralnotor.troposphere.cache;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

/**
 * A wrapper around HttpCookie to make it serializable
 *
 */
public class PersistentCookie implements Serializable {

    /**
     * Fixed so deserialization does not depend on a computed identifier; changing it makes earlier
     * streams fail with InvalidClassException.
     */
    private static final long serialVersionUID = 2532101328282342578L;

    /**
     * Never written by default serialization, since writeObject does not call defaultWriteObject.
     */
    private HttpCookie mHttpCookie;

    public PersistentCookie(HttpCookie cookie) {
        mHttpCookie = cookie;
    }

    public HttpCookie getCookie() {
        return mHttpCookie;
    }

    private void writeObject(java.io.ObjectOutputStream stream)
            throws IOException {
        // Name and value come first because readObject needs them for the constructor before any
        // setter runs.
        stream.writeObject(mHttpCookie.getName());
        stream.writeObject(mHttpCookie.getValue());

        stream.writeObject(mHttpCookie.getComment());
        stream.writeObject(mHttpCookie.getCommentURL());
        stream.writeBoolean(mHttpCookie.getDiscard());
        stream.writeObject(mHttpCookie.getDomain());
        stream.writeLong(mHttpCookie.getMaxAge());
        stream.writeObject(mHttpCookie.getPath());
        stream.writeObject(mHttpCookie.getPortlist());
        stream.writeBoolean(mHttpCookie.getSecure());
        stream.writeInt(mHttpCookie.getVersion());
    }

    private void readObject(java.io.ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        String name = (String) stream.readObject();
        String value = (String) stream.readObject();
        // HttpCookie's constructor rejects an invalid name with IllegalArgumentException, which
        // ends deserialization.
        mHttpCookie = new HttpCookie(name, value);

        mHttpCookie.setComment((String) stream.readObject());
        mHttpCookie.setCommentURL((String) stream.readObject());
        mHttpCookie.setDiscard(stream.readBoolean());
        mHttpCookie.setDomain((String) stream.readObject());
        mHttpCookie.setMaxAge(stream.readLong());
        mHttpCookie.setPath((String) stream.readObject());
        mHttpCookie.setPortlist((String) stream.readObject());
        mHttpCookie.setSecure(stream.readBoolean());
        mHttpCookie.setVersion(stream.readInt());
    }

}
