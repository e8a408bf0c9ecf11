package unnamed;

public abstract class TextBase extends KeyCodes {
	/**
	 * Текст
	 */
    private char[] text;
	/**
	 * Подсказка
	 */
    private char[] hint;
    
    /**
     * Установка текста
     */
    public final void setText(char[] value)
    {
        text = value;
    }
    
    /**
     * Установка подсказки
     */
    public final void setHint(char[] value)
    {
    	hint = value;
    }
    
    /**
     * Получение текста
     */
    public char[] getText()
    {
        return text;
    }
    
    /**
     * Получение подсказки
     */
    public char[] getHint()
    {
    	return hint;
    }
}
