package com.syrolia.chengchebao.cond;

/**
 * Asks for the new messages of the current user; the server knows the user from the session.
 */
public class MessageGet {
}
