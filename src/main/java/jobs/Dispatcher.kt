package jobs

/** What a context holds under Interceptor.KEY when its continuations go through a dispatcher. */
open class Dispatcher
