package functions

fun interface BinaryFunction<A, B, R> {
    fun invoke(first: A, second: B): R
}
