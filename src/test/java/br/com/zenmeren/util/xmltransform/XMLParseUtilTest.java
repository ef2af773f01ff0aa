package br.com.zenmeren.util.xmltransform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.sevenzipjbinding.IOutCreateArchive7z;
import net.sf.sevenzipjbinding.IOutCreateCallback;
import net.sf.sevenzipjbinding.IOutItem7z;
import net.sf.sevenzipjbinding.ISequentialInStream;
import net.sf.sevenzipjbinding.SevenZip;
import net.sf.sevenzipjbinding.impl.OutItemFactory;
import net.sf.sevenzipjbinding.util.ByteArrayStream;

import org.dom4j.Document;
import org.junit.jupiter.api.Test;

class XMLParseUtilTest {

	static final byte[] XML = "<?xml version=\"1.0\"?>\n<nota>\n<numero>1</numero></nota>".getBytes(StandardCharsets.UTF_8);

	@Test
	void reconheceXml() {
		assertTrue(XMLParseUtil.isWellFormedXml("<nota xmlns=\"urn:nota\"><numero>1</numero></nota>", true));
		assertFalse(XMLParseUtil.isWellFormedXml("<nota><numero>1</nota>", false));
		assertFalse(XMLParseUtil.isWellFormedXml("<html><body>x</body></html>", true));
		assertTrue(XMLParseUtil.isXml(XML, "UTF-8", true));
	}

	@Test
	void reconheceXmlDentroDeZipRarE7z() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream zos = new ZipOutputStream(zip)) {
			zos.putNextEntry(new ZipEntry("nota.xml"));
			zos.write(XML);
		}
		assertTrue(XMLParseUtil.isZipComXml(zip.toByteArray(), "UTF-8", true));
		assertTrue(XMLParseUtil.isRarComXml(rar("nota.xml", XML), "UTF-8", true));
		assertFalse(XMLParseUtil.isRarComXml(rar("nota.txt", XML), "UTF-8", true));
		assertTrue(XMLParseUtil.is7ZipComXml(seteZip("nota.xml", XML), "UTF-8", true));
		assertFalse(XMLParseUtil.is7ZipComXml(seteZip("nota.txt", XML), "UTF-8", true));
	}

	@Test
	void leHtmlComoNavegador() throws Exception {
		Document doc = XMLParseUtil.dom4jParseHtml(new ByteArrayInputStream(
				"<html><body><p>Lista<table><tr><td><a href=\"ac.crl\">AC</a></table><br></body></html>".getBytes(StandardCharsets.UTF_8)));
		assertEquals("ac.crl", doc.selectSingleNode("//TABLE/TBODY/TR/TD/A/@href").getText());
	}

	/** A RAR 2.x archive with one stored (uncompressed) file. */
	static byte[] rar(String nome, byte[] dados) {
		ByteBuffer b = ByteBuffer.allocate(100 + nome.length() + dados.length).order(ByteOrder.LITTLE_ENDIAN);
		b.put(new byte[] { 0x52, 0x61, 0x72, 0x21, 0x1A, 0x07, 0x00 });
		bloco(b, ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x73).putShort((short) 0).putShort((short) 13).putShort((short) 0).putInt(0));
		CRC32 crc = new CRC32();
		crc.update(dados);
		ByteBuffer cabecalho = ByteBuffer.allocate(30 + nome.length()).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0x74)
				.putShort((short) 0x8000).putShort((short) (32 + nome.length())).putInt(dados.length).putInt(dados.length)
				.put((byte) 0).putInt((int) crc.getValue()).putInt(0x5A210000).put((byte) 20).put((byte) 0x30)
				.putShort((short) nome.length()).putInt(0x20).put(nome.getBytes(StandardCharsets.US_ASCII));
		bloco(b, cabecalho);
		b.put(dados);
		b.put(new byte[] { (byte) 0xC4, 0x3D, 0x7B, 0x00, 0x40, 0x07, 0x00 });
		byte[] r = new byte[b.position()];
		b.flip();
		b.get(r);
		return r;
	}

	private static void bloco(ByteBuffer destino, ByteBuffer semCrc) {
		CRC32 crc = new CRC32();
		crc.update(semCrc.array());
		destino.putShort((short) crc.getValue()).put(semCrc.array());
	}

	static byte[] seteZip(String nome, byte[] dados) throws Exception {
		SevenZip.initSevenZipFromPlatformJAR();
		ByteArrayStream saida = new ByteArrayStream(1 << 16);
		IOutCreateArchive7z arquivo = SevenZip.openOutArchive7z();
		arquivo.createArchive(saida, 1, new IOutCreateCallback<IOutItem7z>() {
			public void setTotal(long total) {
			}

			public void setCompleted(long completo) {
			}

			public void setOperationResult(boolean ok) {
			}

			public IOutItem7z getItemInformation(int i, OutItemFactory<IOutItem7z> fabrica) {
				IOutItem7z item = fabrica.createOutItem();
				item.setDataSize((long) dados.length);
				item.setPropertyPath(nome);
				item.setPropertyLastModificationTime(new Date());
				return item;
			}

			public ISequentialInStream getStream(int i) {
				return new ByteArrayStream(dados, true);
			}
		});
		arquivo.close();
		return saida.getBytes();
	}
}
