/*
 * Stand-in for Tencent's TBS file reader (a licensed rendering engine that no registry serves):
 * the callback the reader calls with its actions.
 */
package com.tencent.tbs.reader;

public interface ITbsReaderCallback {
    void onCallBackAction(Integer actionType, Object args, Object result);
}
