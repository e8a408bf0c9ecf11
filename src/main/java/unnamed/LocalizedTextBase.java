/*
 * Sends text lookups and page loads to TextBank, and reports the text as localised whenever the
 * language table lists more than one language.
 */
package unnamed;

public abstract class LocalizedTextBase extends TextBase {

	public final char[] getText(int ref) {
		return TextBank.getString(ref);
	}

	public void loadText(int pageIndex) {
		TextBank.loadLanguagePage(pageIndex, "/text_.utf8");
	}

	public boolean hasMultipleLanguages() {
		return TextBank.languageCount() > 1;
	}

	public boolean isLocalized() {
		return hasMultipleLanguages();
	}
}
