/*
 * Exception the SDK throws, e.g. from Renlera.Builder.build without a context.
 */
package f

class RenleraException(message: String) : Exception(message)
