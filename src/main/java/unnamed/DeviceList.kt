/*
 * Thin suspend helpers: fetch the device list, or run any supplied fetcher.
 */
package unnamed

suspend fun DeviceRegistrar.probe() = apiService.listDevices()

suspend fun <T> load(fetcher: suspend () -> T): T = fetcher()
