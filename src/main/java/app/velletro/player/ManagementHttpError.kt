/*
 * Carries the HTTP status code to send when a request fails.
 */
package app.velletro.player

import java.io.IOException

class ManagementHttpError(val status: Int) : IOException()
