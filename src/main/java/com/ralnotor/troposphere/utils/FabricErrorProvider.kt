/*
 * Builds one text report and writes it to the Crashlytics log: the environment, the sent and
 * pending requests from DeviceDataManager, then the contents of every file in the logs document
 * directory. Each section has a "#" header line and is added only when it has content.
 */
package com.ralnotor.troposphere.utils

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ralnotor.troposphere.BaseApp

/**
 * Logs environment values, sent and pending requests and log files to Crashlytics
 * to help identify problems on users' devices
 *
 */
class FabricErrorProvider {

    companion object {

        @JvmStatic fun sendException(e: Exception) {

            val dataManager = DeviceDataManager.instance
            val msg = StringBuilder()
            // The !! throws if DeviceDataManager has no instance yet.
            val sentRequests = dataManager!!.sent

            val env = Environment.env
            if (env != null) {
                msg.append("#ENV: \n")
                msg.append(env.toString())
                msg.append("\n\n")
            }

            if (!sentRequests.isEmpty()) {
                msg.append("#SENT: \n")
                msg.append(sentRequests.toString())
                msg.append("\n\n")
            }
            val unsentRequests = dataManager.toSend
            if (!unsentRequests.isEmpty()) {
                msg.append("#TO_SEND: \n")
                msg.append(unsentRequests.toString())
                msg.append("\n\n")
            }

            val logsDir = IOUtil.getDocumentDir(BaseApp.instance, "logs")
            if (logsDir.exists()) {
                // Files are appended in listFiles order, each as its name followed by its full
                // text, with no separator after the text.
                for (file in logsDir.listFiles()!!) {
                    msg.append("#LOG FILE: ")
                            .append(file.name)
                            .append(":\n")
                            .append(file.readText())
                }
            }

            val crashlytics = FirebaseCrashlytics.getInstance()
            crashlytics.log(msg.toString())
        }
    }
}
