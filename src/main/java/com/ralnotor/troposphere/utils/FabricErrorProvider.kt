/*
 * Sends an exception to Crashlytics along with a text log of diagnostic context. The log holds the
 * environment, the device data already sent, the device data still queued, and the full text of
 * every file in the "logs" document directory. Sections with nothing to show are left out, and the
 * log is recorded before logException is called.
 */
package com.ralnotor.troposphere.utils

import com.crashlytics.android.Crashlytics
import com.ralnotor.troposphere.BaseApp

import kotlin.jvm.JvmStatic

class FabricErrorProvider {
    companion object {
        @JvmStatic
        fun sendException(e: Exception) {
            val deviceDataManager = DeviceDataManager.getInstance()

            val sb = StringBuilder()

            val sent = deviceDataManager.sent
            if (Environment.env != null) {
                sb.append("#ENV: \n")
                sb.append(Environment.env.toString()).append("\n\n")
            }
            if (!sent.isEmpty()) {
                sb.append("#SENT: \n").append(sent.toString()).append("\n\n")
            }

            val toSend = deviceDataManager.toSend

            if (!toSend.isEmpty()) {
                sb.append("#TO_SEND: \n").append(toSend.toString()).append("\n\n")
            }

            val logDirectory = IOUtil.getDocumentDir(BaseApp.getInstance(), "logs")
            if (logDirectory.exists()) {
                logDirectory.listFiles()!!.forEach {
                    // Each log file is read whole into memory. Its name comes first as a header,
                    // and no separator follows its text.
                    sb.append("#LOG FILE: ").append(it.name).append(":\n").append(it.readText())
                }
            }

            Crashlytics.log(sb.toString())
            Crashlytics.logException(e)
        }
    }
}
