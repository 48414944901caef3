/*
 * Fetches the device's current manifest version, then withdraws the asset against it.
 */
package app.lorsaza.calendar.core

suspend fun withdrawAsset(
    manager: CalendarMediaManager,
    item: MediaDeliveryItem,
    asset: CalendarRecord,
) {
    manager.withdraw(item.deviceId, asset.id, manager.manifest(item.deviceId).version)
}
