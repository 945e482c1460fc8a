package com.mitevik.utl.trans;

/**
 * Exception to notify that no translation kits are available
 */
public class NoTranslationKitsFoundInWorkFolderException extends Exception {
}
