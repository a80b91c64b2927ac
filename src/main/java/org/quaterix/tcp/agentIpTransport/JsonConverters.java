/*
 * Holds one shared Gson instance that pretty-prints and parses leniently.
 */
package org.quaterix.tcp.agentIpTransport;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonConverters {
    public static final Gson LENIENT = new GsonBuilder().setPrettyPrinting().setLenient().create();
}
