/*
 * Immutable pairing of a language's display name and code with its index in
 * LanguageManager.getLanguages's list, which showDialog tests for English.
 */
package util;

public class Language {

    private final int index;
    private final String name;
    private final String code;

    public Language(int index, String name, String code) {
        this.index = index;
        this.name = name;
        this.code = code;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
