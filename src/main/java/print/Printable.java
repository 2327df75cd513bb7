package print;

/**
 * Znacznik obiektów, które można wydrukować (dokument, raport, zestawienie).
 */
public interface Printable {
}
