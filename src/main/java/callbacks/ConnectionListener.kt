package callbacks

/** Told of a client's connection state; the project only hands listeners on. */
interface ConnectionListener
