import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader
{
  protected final String readResource(String resource)
  {
    int scratchIndex; // здесь это как буфер для чтения файла
    String input="";

    InputStream is=this.getClass().getResourceAsStream(resource); // открываем файл для чтения

    try
    {
      while ((scratchIndex=is.read()) != -1)
      {
        if ((scratchIndex >= 192) & (scratchIndex <= 255)) // кириллица в однобайтовой кодировке
        {
          input=input+(char)(scratchIndex+848); // сдвиг в диапазон кириллицы Unicode
        }
        else // любые другие символы
        {
          input=input+(char)(scratchIndex);
        }
      }
      
      is.close();
    }
    catch (IOException e)
    {
      input="Error";
    }

    return input; // возвращаемся с процедуры
  }
}
