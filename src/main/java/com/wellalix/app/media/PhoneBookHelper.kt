/*
 * Reads the device's own phone number and its contact phone list, each gated by a runtime
 * permission check that returns null or an empty list when denied. The own-number path gathers raw
 * candidates from several telephony sources and passes them through normalizeForProfile, which
 * rewrites numbers into a plus-prefixed form that defaults to the +7 country code.
 */
package com.wellalix.app.media

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

object PhoneBookHelper {

    fun hasContactsPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED
    }

    fun hasPhonePermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_PHONE_NUMBERS) ==
            PackageManager.PERMISSION_GRANTED
    }

    /** Номер SIM в формате E.164. */
    fun ownPhoneNumber(context: Context): String? {
        // Returns null before touching any telephony service when READ_PHONE_NUMBERS is not
        // granted.
        if (!hasPhonePermission(context)) return null
        return runCatching {
            // mutableSetOf keeps insertion order, so duplicates collapse and earlier sources win
            // the final pick.
            val candidates = mutableSetOf<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val sm = context.getSystemService(SubscriptionManager::class.java)
                sm?.activeSubscriptionInfoList?.forEach { info ->
                    info.number?.trim()?.takeIf { it.isNotBlank() }?.let { candidates.add(it) }
                    // Wrapped on its own so a failing getPhoneNumber call keeps the candidates
                    // already gathered.
                    runCatching { sm.getPhoneNumber(info.subscriptionId) }
                        .getOrNull()
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?.let { candidates.add(it) }
                }
            }
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            tm?.line1Number?.trim()?.takeIf { it.isNotBlank() }?.let { candidates.add(it) }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                runCatching {
                    tm?.createForSubscriptionId(SubscriptionManager.getDefaultSubscriptionId())
                        ?.line1Number
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                }.getOrNull()?.let { candidates.add(it) }
            }
            // Takes the first candidate that normalizes, so a too-short entry such as "12345" is
            // skipped for the next one.
            candidates.firstNotNullOfOrNull { normalizeForProfile(it) }
        }.getOrNull()
    }

    /** Нормализация номера (RU по умолчанию). */
    fun normalizeForProfile(raw: String): String? {
        // Keeps only digits and plus signs, so "8 (912) 345-67-89" becomes "89123456789", which
        // the 11-digit branch turns into "+79123456789".
        var trimmed = raw.replace(Regex("[^+\\d]"), "")
        if (trimmed.isBlank()) return null
        val digits = trimmed.filter { it.isDigit() }
        if (digits.length < 8) return null
        return when {
            // A leading plus keeps the digits as given, and any later plus signs are dropped by
            // the digit filter.
            trimmed.startsWith("+") -> "+" + digits
            digits.length == 11 && digits.startsWith("8") -> "+7" + digits.drop(1)
            digits.length == 11 && digits.startsWith("7") -> "+" + digits
            // Ten digits gain the +7 prefix, so "9123456789" becomes "+79123456789".
            digits.length == 10 -> "+7" + digits
            else -> "+" + digits
        }
    }

    /**
     * Returns at most limit contacts sorted by display name, and phone holds the raw stored string
     * rather than the normalized form.
     */
    fun readAllPhones(context: Context, limit: Int = 1500): List<DeviceContactPhone> {
        if (!hasContactsPermission(context)) return emptyList()
        val out = mutableListOf<DeviceContactPhone>()
        val seen = HashSet<String>()
        val projection = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            projection,
            null,
            null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} COLLATE LOCALIZED ASC",
        )?.use { cursor ->
            val nameIx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
            val numIx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext() && out.size < limit) {
                val rawNumber = cursor.getString(numIx)?.trim().orEmpty()
                if (rawNumber.isBlank()) continue
                val digits = rawNumber.filter { it.isDigit() }
                if (digits.length < 8) continue
                // Repeats are matched on digits only, so "+7 912 345 67 89" and "8 912 345 67 89"
                // (79123456789 vs 89123456789) are both kept.
                if (!seen.add(digits)) continue
                val name = cursor.getString(nameIx)?.trim().orEmpty().ifBlank { rawNumber }
                out.add(DeviceContactPhone(displayName = name, phone = rawNumber))
            }
        }
        return out
    }
}
