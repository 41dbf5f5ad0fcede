import java.io.IOException;
import java.io.InputStream;

public final class ResourceReader
{
  /**
   * Returns "Error" instead of the partial text if reading fails.
   */
  protected final String readResource(String resource)
  {
    int charCode; // буфер для чтения файла
    String input="";

    InputStream is=this.getClass().getResourceAsStream(resource); // открываем файл для чтения

    try
    {
      while ((charCode=is.read()) != -1)
      {
        // Bytes 192 to 255 become U+0410 to U+044F: 192+848 is 1040 and 255+848 is 1103.
        if ((charCode >= 192) & (charCode <= 255)) // кириллица в однобайтовой кодировке
        {
          input=input+(char)(charCode+848); // сдвиг в диапазон кириллицы Unicode
        }
        else // любые другие символы
        {
          input=input+(char)charCode;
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
