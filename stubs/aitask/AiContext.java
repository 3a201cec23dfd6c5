package aitask;

/**
 * Stand-in for the AI unit SDK's task context (outside code, not served by a registry): the handle a
 * task is built on. Only the type is used.
 */
public class AiContext {
}
