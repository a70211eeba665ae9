package cn.alletia.nga.shell.net;

/**
 * What a request is answered with; HttpResponse carries the server's reply.
 */
public class ShellResponse {
}
