/*
 * Stores two soft key labels as character arrays, keeping the caller's array itself; resumePlay
 * passes null for a key meant to have no label.
 */
package unnamed;

public abstract class TextBase extends KeyCodes {
	/**
	 * Текст
	 */
    private char[] leftKeyLabel;
	/**
	 * Подсказка
	 */
    private char[] rightKeyLabel;
    
    /**
     * Установка текста
     */
    public final void setLeftKeyLabel(char[] value)
    {
        leftKeyLabel = value;
    }
    
    /**
     * Установка подсказки
     */
    public final void setRightKeyLabel(char[] value)
    {
    	rightKeyLabel = value;
    }
    
    /**
     * Получение текста
     */
    public char[] getLeftKeyLabel()
    {
        return leftKeyLabel;
    }
    
    /**
     * Получение подсказки
     */
    public char[] getRightKeyLabel()
    {
    	return rightKeyLabel;
    }
}
