package client

/** The settings a client is built with; the project passes them through unread. */
class ClientConfig
