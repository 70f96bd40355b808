package com.pritalio.fasttoll;

interface Callback {
    public void onProgress(int total, int success);
    public void onComplete(int total, int success, int failure);
}
