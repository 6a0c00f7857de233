// Stand-in for the iFlytek speech SDK (not available here): no speech recognition engine.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
