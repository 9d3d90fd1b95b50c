/**
 * Polls every 100 ms until value is non-null, otherwise fails after seconds.
 */
fun <T : Any> await(seconds: Int = 10, value: () -> T?): T {
    repeat(seconds * 10) {
        value()?.let { return it }
        Thread.sleep(100)
    }
    throw AssertionError("nothing after $seconds s")
}
