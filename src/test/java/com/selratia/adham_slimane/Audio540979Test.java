/*
 * Runs every inherited audio screen test against the Audio540979 screen.
 */
package com.selratia.adham_slimane;

public class Audio540979Test extends AudioScreenTest {
    public Audio540979Test() {
        super(Audio540979.class);
    }
}
