/*
 * Runs every inherited audio screen test against the Audio540972 screen.
 */
package com.selratia.adham_slimane;

public class Audio540972Test extends AudioScreenTest {
    public Audio540972Test() {
        super(Audio540972.class);
    }
}
