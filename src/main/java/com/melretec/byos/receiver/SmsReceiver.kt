package com.melretec.byos.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.telephony.SubscriptionManager
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.melretec.byos.worker.SmsSubmitWorker
import java.time.Instant
import java.util.UUID

/** Hands every incoming SMS (its parts joined) to SmsSubmitWorker. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val parts = Telephony.Sms.Intents.getMessagesFromIntent(intent)?.filterNotNull().orEmpty()
        if (parts.isEmpty()) return
        val subscriptionId = intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1)
        val subscriptionManager = context.getSystemService(SubscriptionManager::class.java)
        val subscription = try {
            subscriptionManager?.getActiveSubscriptionInfo(subscriptionId)
        } catch (e: SecurityException) {
            null
        }
        val simSlot = subscription?.let { it.simSlotIndex + 1 } ?: -1
        val receivingNumber = try {
            subscription?.let { subscriptionManager.getPhoneNumber(it.subscriptionId) }?.takeIf { it.isNotBlank() }
        } catch (e: SecurityException) {
            null
        }
        parts.groupBy { it.displayOriginatingAddress }.forEach { (from, messageParts) ->
            val request = OneTimeWorkRequestBuilder<SmsSubmitWorker>()
                .setInputData(
                    workDataOf(
                        "from" to from,
                        "body" to messageParts.joinToString("") { it.displayMessageBody.orEmpty() },
                        "messageId" to UUID.randomUUID().toString(),
                        "receivedAt" to Instant.ofEpochMilli(messageParts.first().timestampMillis).toString(),
                        "simSlot" to simSlot,
                        "receivingNumber" to receivingNumber,
                    )
                )
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            WorkManager.getInstance(context).enqueue(request)
        }
    }
}
