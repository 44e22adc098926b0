/*
 * Callback a CustomEditText invokes when back is released before the input method sees it, with
 * the field and its text.
 */
package co.lordaren.butterfleye;

interface EditTextImeListener {
    void onImeBack(CustomEditText editText, String str);
}
