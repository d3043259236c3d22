/*
 * Holds one server's index together with a host and a name. Host and name can be changed later,
 * while the index is fixed at construction.
 */
package com.peldavo.nplayer.data2;

public class ServerEntry {
    private int index;
    private String host;
    private String name;

    public ServerEntry(int index, String host, String name) {
        this.index = index;
        this.host = host;
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setName(String name) {
        this.name = name;
    }
}
