/*
 * Barcode scanning screen that reuses the library's capture activity and adds no behaviour of its
 * own.
 */
package app.lorsaza.calendar.core

import com.journeyapps.barcodescanner.CaptureActivity

class CalendarScanActivity : CaptureActivity()
