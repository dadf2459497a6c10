/*
 * Wraps one Object in a Serializable holder; serializing works only if that object is serializable
 * too.
 */
package com.brisara;

import java.io.Serializable;

public class SerializableObject implements Serializable {
    Object object;
}
