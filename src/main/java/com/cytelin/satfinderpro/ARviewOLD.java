package com.cytelin.satfinderpro;

/**
 * The camera view below Lollipop. ArFragment already runs on the old Camera API, so it is ARview.
 */
public class ARviewOLD extends ARview {
}
