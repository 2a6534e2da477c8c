package connection

/** Told when a client has connected; the project only hands it on. */
interface ConnectedCallback
