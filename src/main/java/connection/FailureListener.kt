package connection

/** Told when a client's connection failed; the project only hands it on. */
interface FailureListener
