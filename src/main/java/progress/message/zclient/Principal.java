package progress.message.zclient;

/**
 * The owner of a socket or server socket, which the socket factories pass on.
 */
public class Principal {
}
