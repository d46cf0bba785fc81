/*
 * Runs every inherited audio screen test against the Audio540974 screen.
 */
package com.selratia.adham_slimane;

public class Audio540974Test extends AudioScreenTest {
    public Audio540974Test() {
        super(Audio540974.class);
    }
}
