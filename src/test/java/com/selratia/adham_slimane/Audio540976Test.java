package com.selratia.adham_slimane;

public class Audio540976Test extends AudioScreenTest {
    public Audio540976Test() {
        super(Audio540976.class);
    }
}
