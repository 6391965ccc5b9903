package com.ellerel.dicom.module;

import com.ellerel.dicom.factory.BaseAttributes;

/**
 * Encapsulated Document Series Module. Instance Data Elements.
 */
public class EncapsulatedDocumentSeriesModule extends CommonSeriesModule {

	private static final String NAME = "encapsulatedDocumentSeries";

	/**
	 * Creates module with just a name.
	 */
	public EncapsulatedDocumentSeriesModule() {
		super(NAME);
	}

	/**
	 * Creates module directly from the tags.
	 */
	public EncapsulatedDocumentSeriesModule(BaseAttributes tags) {
		super(NAME,tags);
	}

	/**
	 * Validates the module tags within all tags against the module definition.
	 * Normal processing update the module with this updated values.
	 */
	@Override
	public void validate(BaseAttributes allTags)
	{
		// Parent checks run before the module is refreshed from allTags; if they throw,
		// updateWithModuleTags is never reached.
		super.validate(allTags);

		updateWithModuleTags(allTags);		
	}

}
