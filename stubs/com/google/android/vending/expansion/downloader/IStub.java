// Stands in for the APK expansion downloader library's IStub
// (com.google.android.vending.expansion.downloader), which no registry here serves: a client's
// binding to the downloader service, and the messenger on which the service reports to it.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub {

    Messenger getMessenger();

    void connect(Context c);

    void disconnect(Context c);
}
