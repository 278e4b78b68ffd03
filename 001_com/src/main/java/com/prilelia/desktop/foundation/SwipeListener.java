package com.prilelia.desktop.foundation;

public interface SwipeListener {
    void onSwiped();
}
