/*
 * Sends one user-chosen file to each TCP client that connects, on port 9999 or on the port given
 * as the only argument. For each accepted client, a Swing dialog asks for a file, and the server
 * writes a 4-byte file size, a 4-byte name length, the name bytes and then the file contents
 * before closing the connection. An IOException on one connection is printed and the loop goes
 * back to waiting for the next client. intToByteArray encodes both length fields.
 */
package sylanix;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Main {
    static ServerSocket sock;
    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        
        Socket cliente = null;
        ServerSocket servidor = null;
        OutputStream envioCliente;
        FileInputStream fileIn = null;
        
        byte[] tamanoFichero;
        byte[] tamanoNombre;
        byte[] nombreFichero;
        byte[] datosFichero;
        
        int puerto = 9999;
        
        // Accept puerto por args
        if (args.length == 1)
            puerto = Integer.parseInt(args[0]);
        
        // Crear servidor
        try {
            // The second argument is the backlog of pending connections; if the port cannot be
            // bound, the program prints the error and exits.
            servidor = new ServerSocket(puerto, 300);
        }catch (IOException ex) {
            System.out.println(ex);
            System.exit(1);
        }
        
        // File Chooser
        JFileChooser selector = new JFileChooser();
        FileNameExtensionFilter filtro = new FileNameExtensionFilter("NDS file", "nds");
        selector.setName("Select file to send");
        selector.setFileFilter(filtro);
        
        while (true){
            try {
                System.out.print("Waiting for client at port ");
                System.out.print(puerto);
                System.out.print("...\n");
                
                // accept
                cliente = servidor.accept();
                System.out.print("Client connected: ");
                System.out.println(cliente.getInetAddress().toString());
                
                // Socket Stream
                envioCliente = cliente.getOutputStream();
                
                // Seleccionar archivo
                int valor = selector.showOpenDialog(null);
                
                // Cancelling the dialog closes the connection without writing anything, so the
                // client gets no header at all.
                if (valor != JFileChooser.APPROVE_OPTION) {
                    cliente.close();
                    continue;
                }
                
                // leer archivo
                System.out.print("Sending file...\n");
                fileIn = new FileInputStream(selector.getSelectedFile().getAbsolutePath());
                
                // enviar tamaño
                tamanoFichero = intToByteArray(fileIn.available());
                envioCliente.write(tamanoFichero, 0, 4);
                
                // enviar nombre
                tamanoNombre = intToByteArray(selector.getSelectedFile().getName().getBytes().length);
                envioCliente.write(tamanoNombre, 0, 4);
                nombreFichero = selector.getSelectedFile().getName().getBytes();
                envioCliente.write(nombreFichero, 0, nombreFichero.length);
                
                // enviar datos
                datosFichero = new byte[fileIn.available()];
                fileIn.readNBytes(datosFichero, 0, fileIn.available());
                envioCliente.write(datosFichero, 0, datosFichero.length);
                
                fileIn.close();
                System.out.print("File sent!\n\n");
                
                cliente.close();
            }catch (IOException ex) {
                System.out.println(ex);
                // Closes whichever of the socket and the file were opened before the failure; an
                // error while closing is only printed.
                try {
                    if (cliente != null)
                        cliente.close();
                    if (fileIn != null)
                        fileIn.close();
                } catch (IOException closeEx) {
                    System.out.println(closeEx);
                }
            }
        }
        
    }
    
    /**
     * Returns exactly four bytes, most significant first, so 300 becomes 00 00 01 2C.
     */
    private static byte[] intToByteArray(int value) throws IOException {
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    DataOutputStream dos = new DataOutputStream(bos);
    dos.writeInt(value);
    dos.flush();
    return bos.toByteArray();
}
}
