// Stand-in for PatternLocker's listener (com.github.ihsg.patternlocker), written from this app's
// callers. Hit lists hold 0-based row-major cell indices 0..8.
package com.github.ihsg.patternlocker;

import java.util.List;

public interface OnPatternChangeListener {
    void onStart(PatternLockerView view);

    void onChange(PatternLockerView view, List<Integer> hitList);

    void onComplete(PatternLockerView view, List<Integer> hitList);

    void onClear(PatternLockerView view);
}
