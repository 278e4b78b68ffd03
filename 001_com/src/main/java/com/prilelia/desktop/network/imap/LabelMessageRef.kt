package com.prilelia.desktop.network.imap

/**
 * Links a label to a message.
 */
class LabelMessageRef(val messagePk: Int, var mailUid: Long?, val mailLabelToMessagePk: Int)
