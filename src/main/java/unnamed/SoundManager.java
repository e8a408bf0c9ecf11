package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Звучание и вибрация
 */
public abstract class SoundManager extends FlaggedComponent implements PlayerListener
{
	/**
	 * Проигрыватели
	 */
	private Player[] players;
	
	/**
	 * Приоритеты воспроизведения
	 */
	private int[] priorities;
	
	/**
	 * Признаки приостановленных проигрывателей
	 */
	private boolean[] paused;
	
	/**
	 * Данные звуков
	 */
    private byte[][] soundData;
	
	/**
	 * MIME-типы звуков
	 */
	private String[] mimeTypes;
	
	/**
	 * Идентификаторы звуков в проигрывателях
	 */
	private int[] soundIds;
    
	/**
	 * Громкость звуков
	 */
    private int[] volumes;
	
	/**
	 * Количество повторов звуков
	 */
	private int[] loopCounts;	
	
	/**
	 * Оставшиеся повторы звуков
	 */
	private int[] loopsLeft;
	
	/**
	 * Объект синхронизации
	 */
	private Object soundLock = null;
	
	/**
	 * Инициализация
	 */
	public void init(int numSounds, int maxSimultaneousSounds)
    {
        // Only one player exists whatever maxSimultaneousSounds is, so every new sound competes
        // for slot 0.
        players = new Player[1];
		
		soundIds = new int[players.length];		
        soundData = new byte[numSounds][];
        mimeTypes = new String[numSounds];	
        volumes = new int[numSounds];
        for (int i=0; i<volumes.length; i++) volumes[i]=50;
		
		for (int i = 0; i < soundIds.length; i++) 
			soundIds[i] = -1;
		
		loopCounts = new int[numSounds];
		for (int i=0; i<loopCounts.length; i++) loopCounts[i]=1;
		loopsLeft = new int[numSounds];
		priorities = new int[players.length];
		
		paused = new boolean[players.length];
		for (int i=0; i<paused.length; i++) paused[i]=false;
		
		soundLock = new Object();
	}
    
	/**
	 * Проверка наличия данных звука
	 * @param id
	 * Идентификатор
	 */
	public final boolean hasData(int id) 
	{
		return soundData[id] != null;
	}
    
	/**
	 * Загрузка звука из потока
	 */
	public final boolean loadStream(InputStream is, String type, int index) 
    {
		boolean result = false;
		
		if (isValidId(index) && is != null) 
        {
			// Existing data is still overwritten; this check does not stop the load.
			if (hasData(index)) 
				result = false;
			
			try
	        {
				soundData[index] = ResourceLoader.readFully(is);
				result = soundData[index] != null;
				
				mimeTypes[index] = type;
	        } catch (Exception e) 
	        {
	        }
		}
		// Resets the volume to 50 for this index, even when loading failed.
		control(2, index, 50);
		
		return result;
	}
	
    /**
     * Загрузка звука из массива байтов
     * @param b
     * Байты
     * @param type
     * Тип
     */
	public final boolean loadBytes(byte[] b, String type, int index)
	{
	    return loadStream (new ByteArrayInputStream(b), type, index);
	}
	
	/**
	 * Загрузка звука из ресурса
	 * @param uri
	 * Путь к ресурсу
	 * @param type
	 * Тип ресурса
	 * @param index
	 * Индекс
	 */
	public final boolean loadResource(String uri,  String type,  int index)
	{
	    try
        {
            return loadBytes(ResourceLoader.readResourceBytes(uri), type, index);
        }        
        catch (Exception ok)
        {        
            
        }
        return false;
	}
	
	/**
	 * Флаги: 1 - prefetch, 2 - realize, 0x10 - stop, 4 - deallocate, 8 - close
	 * @param p
	 * Проигрыватель
	 * @param actions
	 * Действия
	 */
	private final void applyActions(Player p, int actions)
	{
		try
		{
			if ((actions & 1) > 0)
			{
				p.prefetch();
			}
			if ((actions & 2) > 0)
			{
				p.realize();
			}
			if ((actions & 0x10) > 0)
			{
				p.stop();
			}
			if ((actions & 4) > 0)
			{
				p.deallocate();
			}
			if ((actions & 8) > 0)
			{
				p.close();
			}
		}
		catch (Exception ignored) 
	    {
	    }
	}
	
	/**
	 * @param is
	 * Поток
	 * @param mime
	 * MIME-тип
	 * @return
	 * Проигрыватель
	 */
	private final Player createPlayer(InputStream is, String mime, int loop) 
    {
    	Player result = null;
    	
    	try
        {
			result = Manager.createPlayer(is, mime);
			applyActions(result, 1);
        } catch (Exception e) 
        {
        	result=null; 
        }
        
	    return result;
    }

	/**
	 * @param add
	 * true - остановить, false - возобновить приостановленные
	 */
	private final void setAllPaused(boolean add)
    {
		if (add)
		{
			if (players!=null)
			for (int i=0; i<players.length; i++)
			{
				// Pausing stops with pause false, so release marks the slot paused for onResume.
				if (soundIds[i]!=-1)
					pauseSound (soundIds[i]);
			}
		}
		else
		{
			if (players!=null)
			for (int i=0; i<players.length; i++)
			{
				if (paused[i])
				{
					play (soundIds[i], priorities[i]);
					paused[i]=false;
				}
			}
		}
    }
	
	/**
	 * Приостановка
	 */
	public final void onPause()
    {
		if (soundLock!=null)
			synchronized(soundLock)
        	{
            	setAllPaused(true);
        	}
    }

	/**
	 * Восстановление
	 */
	public final void onResume()
    {
		if (soundLock!=null)
			synchronized(soundLock)
        	{
            	setAllPaused(false);
        	}
    }
	
	/**
	 * @param index
	 * Идентификатор
	 * @param n
	 * Приоритет
	 */
	public final void play(int index, int n)
    {
		// Sound plays only while flag 1 is set.
		if (hasFlag(1))
	    {
			synchronized(soundLock)
			{
				startPlayer(index, n);
			}		
	    }
    }

	/**
	 * @param index
	 * Идентификатор
	 * @param index2
	 * Приоритет
	 */
	private final Player acquirePlayer(int index, int index2)
    {
        Player result = null;
		
		int m = -1;
		// Takes the first slot that is empty, not started, or playing a lower priority; equal
		// priority never preempts.
		for (int i = 0; i < players.length && m == -1; i++) 
		{
			if (players[i] == null) 
				m = i;
			else if (players[i].getState() != Player.STARTED) 
				m = i;
			
			else if (priorities[i] < index2) 
			{
				m = i;
			}
		}

		
		if (m != -1 && soundData[index] != null) 
		{
			if (players[m] != null) 
			{
				applyActions(players[m], 0x10 | 8 | 4);
			}
			priorities[m] = index2;
			soundIds[m] = index;
			loopsLeft[index] = loopCounts[index];
			
			players[m] = createPlayer(
			        new ByteArrayInputStream(soundData[index]),  mimeTypes[index], index);
			result = players[m];
		}
		
		return result;
    }

	/**
	 * @param index
	 * Идентификатор
	 * @param index2
	 * Приоритет
	 */
	private final void startPlayer(int index, int index2)
    { 		
        Player pl = null;
        if (isValidId(index)) 
        {
			pl = acquirePlayer(index, index2);
			if (pl != null) 
            {
			    try 
                {
                    // Listener lets playerUpdate replay the sound for loop counts.
                    pl.addPlayerListener(this);
                    applyActions(pl, 3);
                    VolumeControl vc = (VolumeControl)pl.getControl("VolumeControl");
                    if (vc != null)
                        vc.setLevel(volumes[index]);
                    
				    pl.start();			    
                } catch (Exception e) {
			    }
			}
			
		}
	}

	/**
	 * @param index
	 * Идентификатор 
	 */
	private boolean isValidId(int index) 
    {
		boolean result = true;
		
		// Only negatives are rejected; indexes past numSounds reach the arrays and throw.
		if (index < 0) 
			result = false;
		return result;
	}

	/**
	 * @param index
	 * Идентификатор
	 * @return
	 * Проигрыватель звука
	 */
	private Player findPlayer(int index)
    {
    	  Player result = null;
    	  
          for (int i = 0; i < players.length && result == null; i++)
          {
          	if (soundIds[i] == index)
          		result = players[i];
          }
                	  
          return result;
    }

	/**
	 * @param id
	 * Идентификатор
	 */
	public final void stopSound(int id)
    {
        halt(id, true);
        
    }
	
	/**
	 * @param id
	 * Идентификатор
	 * @param pause
	 * Останов
	 */
	private void halt(int id, boolean pause) 
    {
        if (isValidId(id)) 
		    synchronized(soundLock)
		    {
		        release(id, pause);
		    }
	}
	
	/**
	 * @param p
	 * Проигрыватель
	 * @param getSoundIndex
	 * true - вернуть идентификатор звука, false - индекс проигрывателя
	 * @return
	 * Индекс
	 */
	private int indexOfPlayer(Player p, boolean getSoundIndex) 
    {
    	  int result = -1;
    	  
          for (int i = 0; i < players.length && result == -1; i++)
          {
          	if (players[i]!=null && players[i].equals(p))
          	{
          		if (getSoundIndex)
          			result = soundIds[i];
          		else
          			result = i;
          	}
          }
                	  
          return result;
    }
    
	/**
	 * @param id
	 * Идентификатор
	 * @param pause
	 * Останов
	 */
	private void release(int id, boolean pause) 
    {
        Player sound = findPlayer(id);
           
        if (sound != null) 
        {
    		int index = indexOfPlayer(sound,false);
			// Players that are not started are left in place and remain findable.
			if ( sound.getState() == Player.STARTED )
			{
				// A plain stop records media time through action 6, which control ignores, and
				// marks the slot for resume.
				if (!pause)
					control(6, id, sound.getMediaTime());
				
				applyActions(sound, 0x10 | 8 | 4);
			    sound = null;
				players[index] = sound;
				
                if (pause) 
                {
					control(6, id, 0);
					paused[index]=false;

				}
                else
				{
					paused[index]=true;
				}
    			
			}
}
}

	/**
	 * Останов всех
	 */
	public final void stopAll()
    {
        if (players!=null) 
        {
		    for (int i = 0; i < players.length; i++) 
		    {
		    	paused[i]=false;
                if (soundIds[i] != -1)	
                {
                    halt(soundIds[i], true );
                }    
		    }
		
        }
	}
	
    /**
     * @param srcId
     * Идентификатор
     */
    public final void pauseSound(int srcId) {
		halt(srcId, false);
	}
	
	/**
	 * @param soundId
	 * Идентификатор воспроизведения
	 * @return
	 * Запущенный проигрыватель
	 */
	private final Player getRunningPlayer(int soundId) 
    {
		Player result = null;
		Player sound = null;
		
		sound = findPlayer(soundId);
		result = sound;
		
		if (sound!=null && sound.getState() != Player.STARTED) 
			result = null;
		
		return result;
	}
	
	/**
	 * Действия: 1 - громкость, 2 - установка громкости, 7 - число повторов,
	 * 8 - установка числа повторов, 101 - проверка воспроизведения
	 * @param action
	 * Действие
	 * @param soundId
	 * Идентификатор
	 * @param value
	 * Значение
	 */
	public final long control(int action, int soundId, long value) 
    {
		long result = -1;
		Controllable sound = null;
		if (isValidId(soundId)) 
        {
			try 
			{
				switch (action) 
                {
					case 101:
						result = getRunningPlayer(soundId) != null ? 1 : 0;
						break;
						
					case 2:
					    sound = getRunningPlayer(soundId);
                        if (sound!=null) 
                        {
						    VolumeControl vc = (VolumeControl) sound.getControl("VolumeControl");
						    if (vc != null)
						        vc.setLevel((int) value);
                        }
						volumes[soundId] = (int)value;
						break;
					case 1:
						result = volumes[soundId];
						break;
						
					case 8:
						// A loop count of 0 is stored as 1.
						value = (value == 0) ? 1 : value;					

						loopCounts[soundId] = (int)value;
						result = 1;
						break;
					case 7:
						result = loopCounts[soundId];
						break;
						
				}
			} 
			catch (Exception e) {}
		}
		
		return result;
	}
	
	/**
	 * @param player
	 *  Проигрыватель
	 * @param event
	 *  Событие
	 * @param eventData
	 *  Данные события
	 */
	public void playerUpdate(Player player, String event, Object eventData)
	{
		// On end of media, one loop of the sound's run is used up; replay happens while the count is
		// still nonzero, so a negative count loops indefinitely. The set loop count stays for the
		// next play.
		if (event == PlayerListener.END_OF_MEDIA)
		{	

			    int soundIndex = indexOfPlayer(player,true);
			    int index = indexOfPlayer(player,false);


				if (soundIndex >= 0)
				{
					int loopCount = loopsLeft[soundIndex];

					if (loopCount > 0) loopCount--;

					if (loopCount != 0)
					{

						play(soundIndex,priorities[index]);

						loopsLeft[soundIndex] = loopCount;

					}

				}


		}
	}

	public final void stopVibration() {
		 // Duration 0 switches vibration off.
		 Display.getDisplay(AppMidlet.getInstance()).vibrate(0);		
	}
}
