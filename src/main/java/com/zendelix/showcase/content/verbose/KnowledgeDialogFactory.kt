package com.zendelix.showcase.content.verbose

/**
 * Creates the dialog that shows knowledge pages.
 */
object KnowledgeDialogFactory {

    @JvmStatic
    fun create(configs: List<KnowledgePageFragment.Config>): VerboseDialogFragment = VerboseDialogFragment.newInstance(configs)
}
