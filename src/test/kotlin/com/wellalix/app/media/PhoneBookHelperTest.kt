/*
 * Checks PhoneBookHelper under Robolectric. Contacts are read only after the contacts permission
 * is granted, and repeated or too-short numbers are left out. Local numbers are turned into
 * +-prefixed international form, and there is no own number without the phone permission.
 */
package com.wellalix.app.media

import android.Manifest
import android.app.Application
import android.provider.ContactsContract
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboCursor

/** The phone book helper (job UT6): permissions, normalising numbers and reading contacts. */
@RunWith(RobolectricTestRunner::class)
class PhoneBookHelperTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun `UT6 reads the phone book once contacts are allowed`() {
        // This runs before the grant on the next line, so the empty list shows that reading is
        // refused, not that the book is empty.
        assertTrue(PhoneBookHelper.readAllPhones(app).isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        val cursor = RoboCursor().apply {
            setColumnNames(listOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER))
            setResults(
                arrayOf(
                    arrayOf<Any?>("Ann", "8 (912) 345-67-89"),
                    arrayOf<Any?>("Ann again", "8-912-345-67-89"),
                    arrayOf<Any?>("Short", "12345"),
                    arrayOf<Any?>("", "+7 900 000 00 00"),
                ),
            )
        }
        // The cursor is served for the Phone content URI only, so readAllPhones sees these rows
        // only if it queries that URI.
        shadowOf(app.contentResolver).setCursor(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cursor)
        val phones = PhoneBookHelper.readAllPhones(app)
        // The second Ann row has the same digits as the first and is expected to be dropped.
        // "12345" is too short. The row with an empty name comes back named by its number.
        assertEquals(
            listOf(DeviceContactPhone("Ann", "8 (912) 345-67-89"), DeviceContactPhone("+7 900 000 00 00", "+7 900 000 00 00")),
            phones,
        )
        assertEquals("+79123456789", PhoneBookHelper.normalizeForProfile(phones[0].phone))
    }

    @Test
    fun numbers_are_normalised_to_e164_and_short_ones_refused() {
        // The cases, as expected: ten digits get +7 in front, eleven digits starting with 7 get
        // only the +, and a number that already starts with + just loses its spaces. Seven digits,
        // or no digits at all, give null.
        assertEquals("+79123456789", PhoneBookHelper.normalizeForProfile("9123456789"))
        assertEquals("+79123456789", PhoneBookHelper.normalizeForProfile("79123456789"))
        assertEquals("+4930123456", PhoneBookHelper.normalizeForProfile("+49 30 123456"))
        assertNull(PhoneBookHelper.normalizeForProfile("1234567"))
        assertNull(PhoneBookHelper.normalizeForProfile("call me"))
        // Without the phone permission there is no own number.
        assertNull(PhoneBookHelper.ownPhoneNumber(app))
    }
}
